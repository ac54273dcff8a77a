# A NameServer value on the adapter's interface key is a manually set DNS server.
foreach ($a in Get-NetAdapter | Where-Object { $_.Status -eq 'Up' }) {
  $servers = Get-Reg "HKLM:\SYSTEM\CurrentControlSet\Services\Tcpip\Parameters\Interfaces\$($a.InterfaceGuid)" 'NameServer'
  if (-not $servers) { continue }
  Emit "before.$($a.ifIndex)" $servers
  Set-DnsClientServerAddress -InterfaceIndex $a.ifIndex -ResetServerAddresses
}
