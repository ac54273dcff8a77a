Set-RegFix 'HKLM:\SOFTWARE\Policies\Microsoft\Windows NT\DNSClient' 'EnableMulticast' 0
# NetBIOS options: 0 = from DHCP, 1 = on, 2 = off. Recorded as index:option per adapter.
$on = @(Get-CimInstance Win32_NetworkAdapterConfiguration -Filter 'IPEnabled=True' | Where-Object { $_.TcpipNetbiosOptions -ne 2 })
Emit 'before.netbios' (($on | ForEach-Object { "$($_.Index):$($_.TcpipNetbiosOptions)" }) -join ',')
foreach ($a in $on) {
  $r = Invoke-CimMethod -InputObject $a -MethodName SetTcpipNetbios -Arguments @{ TcpipNetbiosOptions = [uint32]2 }
  if ($r.ReturnValue -ne 0) { throw "NetBIOS could not be switched off on $($a.Description) (code $($r.ReturnValue))" }
}
