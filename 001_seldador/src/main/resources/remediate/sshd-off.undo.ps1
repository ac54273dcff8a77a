Restore-Svc 'sshd'
