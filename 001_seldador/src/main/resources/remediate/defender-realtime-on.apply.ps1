Emit 'before.DisableRealtimeMonitoring' (Get-MpPreference).DisableRealtimeMonitoring
Set-MpPreference -DisableRealtimeMonitoring $false
Emit 'after.RealTimeProtectionEnabled' (Get-MpComputerStatus).RealTimeProtectionEnabled
