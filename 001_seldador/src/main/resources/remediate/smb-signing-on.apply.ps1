Emit 'before.clientRequire' (Get-SmbClientConfiguration).RequireSecuritySignature
Emit 'before.serverRequire' (Get-SmbServerConfiguration).RequireSecuritySignature
Set-SmbClientConfiguration -RequireSecuritySignature $true -Force
Set-SmbServerConfiguration -RequireSecuritySignature $true -Force
Emit 'after.clientRequire' (Get-SmbClientConfiguration).RequireSecuritySignature
Emit 'after.serverRequire' (Get-SmbServerConfiguration).RequireSecuritySignature
