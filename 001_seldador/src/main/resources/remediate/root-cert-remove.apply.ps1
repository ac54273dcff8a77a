$tp = "$($Target.Evidence['thumbprint'])".ToUpper()
$cert = Get-Item -LiteralPath "Cert:\LocalMachine\Root\$tp"
New-Item -ItemType Directory -Path $Backups -Force | Out-Null
$backup = Join-Path $Backups "root-$tp.cer"
Export-Certificate -Cert $cert -FilePath $backup | Out-Null
Emit 'before.backup' $backup
Remove-Item -LiteralPath "Cert:\LocalMachine\Root\$tp"
Emit 'after.present' (Test-Path -LiteralPath "Cert:\LocalMachine\Root\$tp")
