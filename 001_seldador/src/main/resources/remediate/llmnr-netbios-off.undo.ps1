Restore-Reg 'HKLM:\SOFTWARE\Policies\Microsoft\Windows NT\DNSClient' 'EnableMulticast'
foreach ($pair in "$($Before['netbios'])" -split ',' | Where-Object { $_ }) {
  $i, $opt = $pair -split ':'
  $a = Get-CimInstance Win32_NetworkAdapterConfiguration -Filter "Index=$([int]$i)"
  Invoke-CimMethod -InputObject $a -MethodName SetTcpipNetbios -Arguments @{ TcpipNetbiosOptions = [uint32]$opt } | Out-Null
}
