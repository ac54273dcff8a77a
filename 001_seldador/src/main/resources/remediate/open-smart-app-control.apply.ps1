# Smart App Control sits under App & browser control.
Start-Process 'windowsdefender://appbrowser'
