Start-Process 'ms-settings:appsfeatures'
