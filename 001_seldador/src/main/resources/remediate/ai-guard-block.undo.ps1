# The guard's policy: one mode per bot name.
$policy = Join-Path $env:APPDATA 'Seldador\ai-guard\policy.json'
$modes = [ordered]@{}
if (Test-Path -LiteralPath $policy) {
  (Get-Content -LiteralPath $policy -Raw | ConvertFrom-Json).PSObject.Properties | ForEach-Object { $modes[$_.Name] = $_.Value }
}
foreach ($bot in @($Before.Keys)) {
  if ($Before[$bot] -eq '<absent>') { $modes.Remove($bot) } else { $modes[$bot] = $Before[$bot] }
}
New-Item -ItemType Directory -Path (Split-Path $policy) -Force | Out-Null
[IO.File]::WriteAllText($policy, ($modes | ConvertTo-Json))
