$path = "$($Target.Evidence['location'])" -replace '^Scheduled task ', ''
Emit 'before.state' (Get-ScheduledTask -TaskPath $path -TaskName $Target.Subject).State
Disable-ScheduledTask -TaskPath $path -TaskName $Target.Subject | Out-Null
Emit 'after.state' (Get-ScheduledTask -TaskPath $path -TaskName $Target.Subject).State
