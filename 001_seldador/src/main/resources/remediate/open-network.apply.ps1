Start-Process 'ms-settings:network-status'
