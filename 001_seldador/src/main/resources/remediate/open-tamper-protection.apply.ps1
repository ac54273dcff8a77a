Start-Process 'windowsdefender://threatsettings'
