Restore-Reg 'HKLM:\SYSTEM\CurrentControlSet\Services\LanmanServer\Parameters' 'SMB1'
Set-SmbServerConfiguration -EnableSMB1Protocol ([bool]::Parse($Before['EnableSMB1Protocol'])) -Force
