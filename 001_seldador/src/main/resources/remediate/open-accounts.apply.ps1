Start-Process 'ms-settings:otherusers'
