$pol = 'HKLM:\SOFTWARE\Policies\Microsoft\Windows\System'
Emit 'before.EnableSmartScreen' (Get-Reg $pol 'EnableSmartScreen')
if ((Get-Reg $pol 'EnableSmartScreen') -eq 0) { Remove-ItemProperty -LiteralPath $pol -Name 'EnableSmartScreen' }
Set-RegFix 'HKLM:\SOFTWARE\Microsoft\Windows\CurrentVersion\Explorer' 'SmartScreenEnabled' 'Warn' 'String'
