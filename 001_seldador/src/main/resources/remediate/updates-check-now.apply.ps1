# Opens Windows Update and starts its check.
Start-Process 'ms-settings:windowsupdate-action'
