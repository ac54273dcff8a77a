Restore-Reg 'HKCU:\Software\Microsoft\Windows\CurrentVersion\Internet Settings' 'AutoConfigURL' 'String'
$m = $Before['AutoConfigURLMachine']
if ($m -and $m -ne '<absent>') { Set-Reg 'HKLM:\SOFTWARE\Microsoft\Windows\CurrentVersion\Internet Settings' 'AutoConfigURL' $m 'String' }
