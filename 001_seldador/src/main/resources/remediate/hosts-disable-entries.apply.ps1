$hosts = Join-Path $env:SystemRoot 'System32\drivers\etc\hosts'
# Each listed entry ("address name" or a name) disables the active lines holding all its words.
$entries = "$($Target.Evidence['entries'])" -split '[,;]' | ForEach-Object { $_.Trim() } | Where-Object { $_ }
New-Item -ItemType Directory -Path $Backups -Force | Out-Null
$backup = Join-Path $Backups ('hosts-' + (Get-Date -Format 'yyyyMMdd-HHmmss'))
Copy-Item -LiteralPath $hosts -Destination $backup
Emit 'before.backup' $backup
$n = 0
$lines = foreach ($line in [IO.File]::ReadAllLines($hosts)) {
  $fields = @(($line -replace '#.*$', '').Trim() -split '\s+' | Where-Object { $_ })
  $hit = $fields.Count -gt 0 -and @($entries | Where-Object { @($_ -split '\s+' | Where-Object { $fields -notcontains $_ }).Count -eq 0 }).Count -gt 0
  if ($hit) { $n++; "# seldador-disabled $line" } else { $line }
}
[IO.File]::WriteAllLines($hosts, [string[]]$lines)
Emit 'after.disabled' $n
