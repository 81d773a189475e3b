/*
 * Stand-in for the device manager (DMGR) library of Digilent's Adept runtime and for the FPGA
 * board behind it, neither of which can be had here.
 *
 * The board: its 256 DEPP registers fall into 16 buffers of 16 registers (bases 0x00, 0x10, ...,
 * 0xF0). Registers base+0 and base+1 hold the low and high byte of the buffer's address; base+2
 * is its data port: a write stores the byte at that address of the written image, a read takes
 * the byte at that address from the read image, and either steps the address by one. The other
 * registers just hold what was written. Both images are 16 x 65536 bytes, kept in the file named
 * by ADEPT_STUB (written image first, read image second, created zero-filled when missing), or in
 * memory when ADEPT_STUB is unset.
 */
#include <fcntl.h>
#include <stdlib.h>
#include <sys/mman.h>
#include <sys/stat.h>
#include <unistd.h>

#include "dmgr.h"

#define IMAGE (16 * 65536)
#define NHIF 64

enum { ercNone, ercNoName, ercNoImage, ercNoHandle, ercBadHandle, ercNotEnabled };

static BYTE *board;		/* written image, then read image */
static BYTE regs[256];
static int state[NHIF];		/* by handle: 0 closed, 1 open, 2 DEPP enabled */
static ERC erc;

static BOOL fail(ERC e)
{
	erc = e;
	return 0;
}

static BOOL mapBoard(void)
{
	const char *path = getenv("ADEPT_STUB");
	struct stat st;
	int fd;
	void *p;

	if (board) return 1;
	if (!path) return (board = calloc(2, IMAGE)) != NULL;
	fd = open(path, O_RDWR | O_CREAT, 0644);
	if (fd < 0) return 0;
	if (fstat(fd, &st) != 0 || (st.st_size < 2 * IMAGE && ftruncate(fd, 2 * IMAGE) != 0)) {
		close(fd);
		return 0;
	}
	p = mmap(NULL, 2 * IMAGE, PROT_READ | PROT_WRITE, MAP_SHARED, fd, 0);
	close(fd);
	if (p == MAP_FAILED) return 0;
	board = p;
	return 1;
}

BOOL DmgrOpen(HIF *phif, char *szName)
{
	HIF hif = 1;

	if (!szName || !*szName) return fail(ercNoName);
	if (!mapBoard()) return fail(ercNoImage);
	while (hif < NHIF && state[hif]) hif++;
	if (hif == NHIF) return fail(ercNoHandle);
	state[hif] = 1;
	*phif = hif;
	return 1;
}

BOOL DmgrClose(HIF hif)
{
	if (hif == 0 || hif >= NHIF || !state[hif]) return fail(ercBadHandle);
	state[hif] = 0;
	return 1;
}

ERC DmgrGetLastError(void)
{
	return erc;
}

/* DeppEnable and DeppDisable */
BOOL StubEnable(HIF hif, BOOL fEnable)
{
	if (hif == 0 || hif >= NHIF || !state[hif]) return fail(ercBadHandle);
	state[hif] = fEnable ? 2 : 1;
	return 1;
}

/* One register write or read */
BOOL StubReg(HIF hif, BYTE bAddr, BYTE *pb, BOOL fWrite)
{
	BYTE *buffer = &regs[bAddr & 0xF0];
	unsigned addr = buffer[0] | buffer[1] << 8;
	BYTE *cell;

	if (hif == 0 || hif >= NHIF || !state[hif]) return fail(ercBadHandle);
	if (state[hif] != 2) return fail(ercNotEnabled);
	if ((bAddr & 0x0F) != 2) {
		if (fWrite) regs[bAddr] = *pb;
		else *pb = regs[bAddr];
		return 1;
	}
	cell = board + (fWrite ? 0 : IMAGE) + (bAddr >> 4) * 65536 + addr;
	if (fWrite) *cell = *pb;
	else *pb = *cell;
	addr++;
	buffer[0] = addr & 0xFF;
	buffer[1] = (addr >> 8) & 0xFF;
	return 1;
}
