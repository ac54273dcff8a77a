$wl = 'HKLM:\SOFTWARE\Microsoft\Windows NT\CurrentVersion\Winlogon'
# The password itself is never written out.
Emit 'before.AutoAdminLogon' (Get-Reg $wl 'AutoAdminLogon')
Remove-ItemProperty -LiteralPath $wl -Name 'DefaultPassword' -ErrorAction SilentlyContinue
Set-Reg $wl 'AutoAdminLogon' '0' 'String'
Emit 'after.DefaultPasswordPresent' ($null -ne (Get-Reg $wl 'DefaultPassword'))
