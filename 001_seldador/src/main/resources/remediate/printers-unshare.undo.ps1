foreach ($n in "$($Before['shared'])" -split '\|' | Where-Object { $_ }) { Set-Printer -Name $n -Shared $true }
Emit 'after.sharedCount' (@(Get-Printer | Where-Object { $_.Shared }).Count)
