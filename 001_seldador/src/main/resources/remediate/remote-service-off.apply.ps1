$name = @{ 'Windows Remote Management' = 'WinRM'; 'Remote Registry' = 'RemoteRegistry' }[$Target.Subject]
if (-not $name) { throw "no service is known as $($Target.Subject)" }
Disable-Svc $name
