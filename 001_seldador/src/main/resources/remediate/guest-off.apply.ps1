$u = Get-LocalUser | Where-Object { $_.SID.Value -like 'S-1-5-*-501' }
if (-not $u) { throw 'the account was not found' }
Emit 'before.enabled' $u.Enabled
Disable-LocalUser -SID $u.SID
Emit 'after.enabled' (Get-LocalUser -SID $u.SID).Enabled
