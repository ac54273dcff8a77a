Emit 'before.OLLAMA_HOST' ([Environment]::GetEnvironmentVariable('OLLAMA_HOST', 'User'))
[Environment]::SetEnvironmentVariable('OLLAMA_HOST', '127.0.0.1', 'User')
Emit 'after.OLLAMA_HOST' ([Environment]::GetEnvironmentVariable('OLLAMA_HOST', 'User'))
Emit 'note' 'Restart Ollama for it to apply.'
