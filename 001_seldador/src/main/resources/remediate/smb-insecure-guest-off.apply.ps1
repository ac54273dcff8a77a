Emit 'before.EnableInsecureGuestLogons' (Get-SmbClientConfiguration).EnableInsecureGuestLogons
Set-SmbClientConfiguration -EnableInsecureGuestLogons $false -Force
Emit 'after.EnableInsecureGuestLogons' (Get-SmbClientConfiguration).EnableInsecureGuestLogons
