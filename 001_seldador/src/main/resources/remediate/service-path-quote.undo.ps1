Restore-Reg "HKLM:\SYSTEM\CurrentControlSet\Services\$($Target.Subject)" 'ImagePath' 'ExpandString'
