$path = "$($Target.Evidence['location'])" -replace '^Scheduled task ', ''
if ($Before['state'] -ne 'Disabled') { Enable-ScheduledTask -TaskPath $path -TaskName $Target.Subject | Out-Null }
Emit 'after.state' (Get-ScheduledTask -TaskPath $path -TaskName $Target.Subject).State
