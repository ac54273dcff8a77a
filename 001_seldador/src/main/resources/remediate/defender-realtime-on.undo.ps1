Set-MpPreference -DisableRealtimeMonitoring ([bool]::Parse($Before['DisableRealtimeMonitoring']))
Emit 'after.RealTimeProtectionEnabled' (Get-MpComputerStatus).RealTimeProtectionEnabled
