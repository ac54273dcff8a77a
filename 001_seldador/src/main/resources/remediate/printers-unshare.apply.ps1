$shared = @(Get-Printer | Where-Object { $_.Shared })
Emit 'before.shared' (($shared | ForEach-Object { $_.Name }) -join '|')
foreach ($p in $shared) { Set-Printer -Name $p.Name -Shared $false }
Emit 'after.sharedCount' (@(Get-Printer | Where-Object { $_.Shared }).Count)
