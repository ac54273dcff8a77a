Disable-Svc 'sshd'
