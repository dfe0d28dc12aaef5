package biz.alvavan.universalplayer.updates
