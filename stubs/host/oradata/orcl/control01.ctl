stand-in control01.ctl
