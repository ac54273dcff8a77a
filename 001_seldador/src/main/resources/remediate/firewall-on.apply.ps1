foreach ($p in "$($Target.Evidence['profilesOff'])" -split ',' | ForEach-Object { $_.Trim() } | Where-Object { $_ }) {
  $name = (Get-NetFirewallProfile -Name $p).Name
  Emit "before.$name" (Get-NetFirewallProfile -Name $p).Enabled
  Set-NetFirewallProfile -Name $p -Enabled True
  Emit "after.$name" (Get-NetFirewallProfile -Name $p).Enabled
}
