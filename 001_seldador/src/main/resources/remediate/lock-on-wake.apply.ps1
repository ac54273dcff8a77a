# Sign-in on wake, plugged in (ac) and on battery (dc): the last two values powercfg shows.
function Get-Lock {
  $hex = @(powercfg /qh SCHEME_CURRENT SUB_NONE CONSOLELOCK | ForEach-Object { if ($_ -match ':\s*0x([0-9a-fA-F]+)\s*$') { $Matches[1] } })
  if ($hex.Count -lt 2) { throw 'powercfg did not report the sign-in on wake setting' }
  [Convert]::ToInt64($hex[-2], 16), [Convert]::ToInt64($hex[-1], 16)
}
function Set-Lock($Ac, $Dc) {
  powercfg /SETACVALUEINDEX SCHEME_CURRENT SUB_NONE CONSOLELOCK $Ac
  powercfg /SETDCVALUEINDEX SCHEME_CURRENT SUB_NONE CONSOLELOCK $Dc
  powercfg /SETACTIVE SCHEME_CURRENT
  if ($LASTEXITCODE -ne 0) { throw "powercfg failed with code $LASTEXITCODE" }
}
$b = Get-Lock
Emit 'before.ac' $b[0]; Emit 'before.dc' $b[1]
Set-Lock 1 1
$a = Get-Lock
Emit 'after.ac' $a[0]; Emit 'after.dc' $a[1]
