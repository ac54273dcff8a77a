Set-SmbClientConfiguration -EnableInsecureGuestLogons ([bool]::Parse($Before['EnableInsecureGuestLogons'])) -Force
Emit 'after.EnableInsecureGuestLogons' (Get-SmbClientConfiguration).EnableInsecureGuestLogons
