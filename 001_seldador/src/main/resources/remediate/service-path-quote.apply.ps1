$key = "HKLM:\SYSTEM\CurrentControlSet\Services\$($Target.Subject)"
$path = Get-Reg $key 'ImagePath'
if (-not $path) { throw "the service $($Target.Subject) has no program path" }
if ($path.TrimStart().StartsWith('"')) { throw 'the path is already quoted' }
if ($path -notmatch '^(?i)(.+?\.exe)(.*)$') { throw 'the program path does not end in .exe' }
Emit 'before.ImagePath' $path
Set-Reg $key 'ImagePath' ('"' + $Matches[1] + '"' + $Matches[2]) 'ExpandString'
Emit 'after.ImagePath' (Get-Reg $key 'ImagePath')
