$targets = @([regex]::Matches(((cmdkey /list) -join "`n"), 'TERMSRV/\S+') | ForEach-Object { $_.Value } | Select-Object -Unique)
Emit 'before.count' $targets.Count
foreach ($t in $targets) {
  cmdkey "/delete:$t" | Out-Null
  if ($LASTEXITCODE -ne 0) { throw "cmdkey could not delete $t" }
}
Emit 'after.count' ([regex]::Matches(((cmdkey /list) -join "`n"), 'TERMSRV/\S+').Count)
