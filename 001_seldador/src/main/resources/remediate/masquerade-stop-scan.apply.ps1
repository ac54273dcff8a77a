$path = "$($Target.Evidence['path'])"
$procs = @(Get-Process | Where-Object { $_.Path -eq $path })
Emit 'before.running' $procs.Count
$procs | Stop-Process -Force
Start-MpScan -ScanType CustomScan -ScanPath $path
Emit 'after.running' (@(Get-Process | Where-Object { $_.Path -eq $path }).Count)
