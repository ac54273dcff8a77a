$u = Get-LocalUser | Where-Object { $_.SID.Value -like 'S-1-5-*-500' }
if (-not $u) { throw 'the account was not found' }
if ((("$((Get-CimInstance Win32_ComputerSystem).UserName)") -split '\\')[-1] -eq $u.Name) {
  throw 'you are signed in as the built-in Administrator; sign in with another administrator account first'
}
Emit 'before.enabled' $u.Enabled
Disable-LocalUser -SID $u.SID
Emit 'after.enabled' (Get-LocalUser -SID $u.SID).Enabled
