Set-MpPreference -PUAProtection ([int]$Before['PUAProtection'])
Emit 'after.PUAProtection' (Get-MpPreference).PUAProtection
