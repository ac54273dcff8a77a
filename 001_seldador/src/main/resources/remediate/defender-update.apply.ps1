Emit 'before.signatureVersion' (Get-MpComputerStatus).AntivirusSignatureVersion
Update-MpSignature
Emit 'after.signatureVersion' (Get-MpComputerStatus).AntivirusSignatureVersion
