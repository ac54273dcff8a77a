# The guard's policy: one mode per bot name.
$policy = Join-Path $env:APPDATA 'Seldador\ai-guard\policy.json'
$modes = [ordered]@{}
if (Test-Path -LiteralPath $policy) {
  (Get-Content -LiteralPath $policy -Raw | ConvertFrom-Json).PSObject.Properties | ForEach-Object { $modes[$_.Name] = $_.Value }
}
foreach ($bot in "$($Target.Evidence['bots'])" -split ',' | ForEach-Object { $_.Trim() } | Where-Object { $_ }) {
  Emit "before.$bot" $modes[$bot]
  $modes[$bot] = 'block'
  Emit "after.$bot" $modes[$bot]
}
New-Item -ItemType Directory -Path (Split-Path $policy) -Force | Out-Null
[IO.File]::WriteAllText($policy, ($modes | ConvertTo-Json))
