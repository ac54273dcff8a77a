Copy-Item -LiteralPath $Before['backup'] -Destination (Join-Path $env:SystemRoot 'System32\drivers\etc\hosts') -Force
