$k = 'HKLM:\SOFTWARE\Microsoft\Windows\CurrentVersion\Policies\Explorer'
$v = Get-Reg $k 'NoDriveTypeAutoRun'
Emit 'before.NoDriveTypeAutoRun' $v
# 0x91 is Windows' own value when none is set; 0x04 adds removable drives.
if ($null -eq $v) { $v = 0x91 }
Set-Reg $k 'NoDriveTypeAutoRun' ([int]$v -bor 0x04)
Emit 'after.NoDriveTypeAutoRun' (Get-Reg $k 'NoDriveTypeAutoRun')
