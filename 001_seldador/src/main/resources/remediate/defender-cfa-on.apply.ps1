Emit 'before.EnableControlledFolderAccess' (Get-MpPreference).EnableControlledFolderAccess
Set-MpPreference -EnableControlledFolderAccess Enabled
Emit 'after.EnableControlledFolderAccess' (Get-MpPreference).EnableControlledFolderAccess
