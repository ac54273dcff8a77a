$about = "$($Target.Evidence.Values) $($Target.Subject)"
if ($about -match 'Edge') { Start-Process 'msedge.exe' -ArgumentList 'edge://extensions' }
elseif ($about -match 'Brave') { Start-Process 'brave.exe' -ArgumentList 'brave://extensions' }
elseif ($about -match 'Firefox') { Start-Process 'firefox.exe' -ArgumentList 'about:addons' }
else { Start-Process 'chrome.exe' -ArgumentList 'chrome://extensions' }
