Emit 'before.threats' (@(Get-MpThreat).Count)
Remove-MpThreat
Emit 'note' 'What Defender did with each one is listed in Windows Security > Protection history.'
