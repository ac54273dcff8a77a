$loc = "$($Target.Evidence['location'])"; $name = $Target.Subject
if ($loc -like 'HK*:\*') {
  # A Run or RunOnce value: the journal keeps its command.
  $value = Get-Reg $loc $name
  if ($null -eq $value) { throw "$name is no longer in $loc" }
  Emit 'before.value' $value
  Emit 'before.type' (Get-Item -LiteralPath $loc).GetValueKind($name)
  Remove-ItemProperty -LiteralPath $loc -Name $name
  Emit 'after.present' ($null -ne (Get-Reg $loc $name))
} else {
  # A Startup folder file: moved aside into the backups folder.
  $file = Get-ChildItem -LiteralPath $loc -File | Where-Object { $_.BaseName -eq $name } | Select-Object -First 1
  if (-not $file) { throw "$name is no longer in $loc" }
  New-Item -ItemType Directory -Path $Backups -Force | Out-Null
  $backup = Join-Path $Backups ((Get-Date -Format 'yyyyMMdd-HHmmss-') + $file.Name)
  Emit 'before.file' $file.FullName
  Emit 'before.backup' $backup
  Move-Item -LiteralPath $file.FullName -Destination $backup
  Emit 'after.present' (Test-Path -LiteralPath $file.FullName)
}
