Emit 'before.PUAProtection' (Get-MpPreference).PUAProtection
Set-MpPreference -PUAProtection Enabled
Emit 'after.PUAProtection' (Get-MpPreference).PUAProtection
