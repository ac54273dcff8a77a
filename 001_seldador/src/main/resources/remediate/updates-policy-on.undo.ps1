Restore-Reg 'HKLM:\SOFTWARE\Policies\Microsoft\Windows\WindowsUpdate\AU' 'NoAutoUpdate'
Set-Service -Name wuauserv -StartupType $Before['startType']
