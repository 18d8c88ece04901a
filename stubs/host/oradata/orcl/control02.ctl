stand-in control02.ctl
