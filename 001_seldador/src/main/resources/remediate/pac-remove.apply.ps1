$user = 'HKCU:\Software\Microsoft\Windows\CurrentVersion\Internet Settings'
$machine = 'HKLM:\SOFTWARE\Microsoft\Windows\CurrentVersion\Internet Settings'
Emit 'before.AutoConfigURL' (Get-Reg $user 'AutoConfigURL')
Emit 'before.AutoConfigURLMachine' (Get-Reg $machine 'AutoConfigURL')
Remove-ItemProperty -LiteralPath $user -Name 'AutoConfigURL' -ErrorAction SilentlyContinue
Remove-ItemProperty -LiteralPath $machine -Name 'AutoConfigURL' -ErrorAction SilentlyContinue
Emit 'after.AutoConfigURL' (Get-Reg $user 'AutoConfigURL')
Emit 'after.AutoConfigURLMachine' (Get-Reg $machine 'AutoConfigURL')
