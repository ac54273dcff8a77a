Emit 'before.EnableSMB1Protocol' (Get-SmbServerConfiguration).EnableSMB1Protocol
Set-RegFix 'HKLM:\SYSTEM\CurrentControlSet\Services\LanmanServer\Parameters' 'SMB1' 0
Set-SmbServerConfiguration -EnableSMB1Protocol $false -Force
