Set-MpPreference -EnableControlledFolderAccess ([int]$Before['EnableControlledFolderAccess'])
Emit 'after.EnableControlledFolderAccess' (Get-MpPreference).EnableControlledFolderAccess
