Import-Certificate -FilePath $Before['backup'] -CertStoreLocation 'Cert:\LocalMachine\Root' | Out-Null
Emit 'after.present' (Test-Path -LiteralPath "Cert:\LocalMachine\Root\$("$($Target.Evidence['thumbprint'])".ToUpper())")
