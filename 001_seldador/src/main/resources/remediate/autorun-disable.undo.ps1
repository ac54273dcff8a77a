if ($Before['file']) {
  Move-Item -LiteralPath $Before['backup'] -Destination $Before['file']
  Emit 'after.present' (Test-Path -LiteralPath $Before['file'])
} else {
  $loc = "$($Target.Evidence['location'])"
  Set-Reg $loc $Target.Subject $Before['value'] $Before['type']
  Emit 'after.present' ($null -ne (Get-Reg $loc $Target.Subject))
}
