foreach ($i in @($Before.Keys)) {
  Set-DnsClientServerAddress -InterfaceIndex ([int]$i) -ServerAddresses ($Before[$i] -split '[,\s]+' | Where-Object { $_ })
}
