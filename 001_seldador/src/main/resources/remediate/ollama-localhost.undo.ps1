$v = $Before['OLLAMA_HOST']
if ($v -eq '<absent>') { $v = $null }
[Environment]::SetEnvironmentVariable('OLLAMA_HOST', $v, 'User')
Emit 'after.OLLAMA_HOST' ([Environment]::GetEnvironmentVariable('OLLAMA_HOST', 'User'))
