Set-SmbClientConfiguration -RequireSecuritySignature ([bool]::Parse($Before['clientRequire'])) -Force
Set-SmbServerConfiguration -RequireSecuritySignature ([bool]::Parse($Before['serverRequire'])) -Force
