$au = 'HKLM:\SOFTWARE\Policies\Microsoft\Windows\WindowsUpdate\AU'
Emit 'before.NoAutoUpdate' (Get-Reg $au 'NoAutoUpdate')
Remove-ItemProperty -LiteralPath $au -Name 'NoAutoUpdate' -ErrorAction SilentlyContinue
$svc = Get-Service -Name wuauserv
Emit 'before.startType' $svc.StartType
if ($svc.StartType -eq 'Disabled') { Set-Service -Name wuauserv -StartupType Manual }
Emit 'after.NoAutoUpdate' (Get-Reg $au 'NoAutoUpdate')
Emit 'after.startType' (Get-Service -Name wuauserv).StartType
