# Shared by every fix script. $Target and $Before are set above this prelude; the
# body runs inside try/catch, so anything that fails stops the fix with result=error.
$ErrorActionPreference = 'Stop'
# Where fixes keep a copy of what they remove.
$Backups = Join-Path $env:ProgramData 'Seldador\backups'

# One result line, key=value. A value that is not there reads '<absent>'.
function Emit($Key, $Value) {
  if ($null -eq $Value) { $Value = '<absent>' }
  Write-Output "$Key=$Value"
}

function Get-Reg($Path, $Name) {
  $p = Get-ItemProperty -LiteralPath $Path -Name $Name -ErrorAction SilentlyContinue
  if ($p) { $p.$Name }
}

function Set-Reg($Path, $Name, $Value, $Type = 'DWord') {
  if (-not (Test-Path -LiteralPath $Path)) { New-Item -Path $Path -Force | Out-Null }
  New-ItemProperty -LiteralPath $Path -Name $Name -Value $Value -PropertyType $Type -Force | Out-Null
}

# Records a registry value, sets it, and reads it back.
function Set-RegFix($Path, $Name, $Value, $Type = 'DWord') {
  Emit "before.$Name" (Get-Reg $Path $Name)
  Set-Reg $Path $Name $Value $Type
  Emit "after.$Name" (Get-Reg $Path $Name)
}

# Puts back the value recorded as before.<Name>; '<absent>' removes it.
function Restore-Reg($Path, $Name, $Type = 'DWord') {
  $v = $Before[$Name]
  if ($null -eq $v) { throw "the log holds no earlier value for $Name" }
  if ($v -eq '<absent>') { Remove-ItemProperty -LiteralPath $Path -Name $Name -ErrorAction SilentlyContinue }
  else { Set-Reg $Path $Name $v $Type }
  Emit "after.$Name" (Get-Reg $Path $Name)
}

# Stops a service and sets it to Disabled, recording how it was.
function Disable-Svc($Name) {
  $s = Get-Service -Name $Name
  Emit 'before.startType' $s.StartType
  Emit 'before.status' $s.Status
  Stop-Service -Name $Name -Force
  Set-Service -Name $Name -StartupType Disabled
  Emit 'after.startType' (Get-Service -Name $Name).StartType
}

function Restore-Svc($Name) {
  Set-Service -Name $Name -StartupType $Before['startType']
  if ($Before['status'] -eq 'Running') { Start-Service -Name $Name }
  Emit 'after.startType' (Get-Service -Name $Name).StartType
}
