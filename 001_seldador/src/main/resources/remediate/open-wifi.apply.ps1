Start-Process 'ms-settings:network-wifi'
