$u = Get-LocalUser | Where-Object { $_.SID.Value -like 'S-1-5-*-500' }
if (-not $u) { throw 'the account was not found' }
if ([bool]::Parse($Before['enabled'])) { Enable-LocalUser -SID $u.SID }
Emit 'after.enabled' (Get-LocalUser -SID $u.SID).Enabled
